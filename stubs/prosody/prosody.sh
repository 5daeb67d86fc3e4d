#!/bin/bash
# Stands in for the QuickBlox chat server: starts/stops Prosody on 127.0.0.1 (usage: prosody.sh start|stop).
# Settings: PROSODY_DATA (scratch folder, default /tmp/ahead-prosody), PROSODY_PORT (default 5222). start wipes old accounts.
export PROSODY_DATA="${PROSODY_DATA:-/tmp/ahead-prosody}" PROSODY_PORT="${PROSODY_PORT:-5222}"
cfg="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
case "$1" in
start)
	rm -rf "$PROSODY_DATA/localhost"
	mkdir -p "$PROSODY_DATA"
	prosody -F --config "$cfg" >>"$PROSODY_DATA/prosody.out" 2>&1 &
	i=0
	until (exec 3<>"/dev/tcp/127.0.0.1/$PROSODY_PORT") 2>/dev/null; do
		i=$((i+1)); [ $i -gt 100 ] && { echo "prosody did not start; see $PROSODY_DATA" >&2; exit 1; }
		sleep 0.1
	done ;;
stop)
	[ -f "$PROSODY_DATA/prosody.pid" ] && kill "$(cat "$PROSODY_DATA/prosody.pid")"
	i=0; while [ -f "$PROSODY_DATA/prosody.pid" ] && [ $i -lt 50 ]; do i=$((i+1)); sleep 0.1; done ;;
*)
	echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
