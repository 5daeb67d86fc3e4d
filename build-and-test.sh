#!/usr/bin/env bash
# Installs what the build and tests need, starts the chat server (Prosody), builds and runs the tests.
# With arguments, they go to Maven instead of "test" (the start: bash build-and-test.sh test -Dtest=StartApp).
set -euo pipefail
cd "$(dirname "$0")"
need=""
for p in aapt android-framework-res prosody; do
  dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
bash stubs/prosody/prosody.sh stop >/dev/null 2>&1 || true
bash stubs/prosody/prosody.sh start
trap 'bash stubs/prosody/prosody.sh stop' EXIT
mvn -B "${@:-test}"
