#!/usr/bin/env bash
# Installs what the build and tests need, then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")"
need=""
for p in aapt android-framework-res; do
  dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
mvn -B test
