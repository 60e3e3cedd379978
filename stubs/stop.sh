#!/usr/bin/env bash
# Stops the stand-in servers (stubs/server) that start.sh started, by the pid it wrote.
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
pidfile="${STUBS_RUN_DIR:-$root/target/stubs}/server.pid"
[ -f "$pidfile" ] || exit 0
pid="$(cat "$pidfile")"
if ps -p "$pid" -o args= 2>/dev/null | grep -q 'stubserver.StubServer'; then
  kill "$pid"
  for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
fi
rm -f "$pidfile"
exit 0
