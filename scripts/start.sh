#!/usr/bin/env bash
# The README's start command: builds if needed, starts the transit stub server in the background
# (real clock) and then the app under Robolectric, which prints the main screen and writes
# target/main-screen.png. "start.sh stop" stops the stub server.
set -euo pipefail
cd "$(dirname "$0")/.."
pidfile=target/stub/server.pid
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }

if [ "${1:-}" = stop ]; then
  if [ -f $pidfile ]; then kill "$(cat $pidfile)" 2>/dev/null || true; rm -f $pidfile; echo "Stub server stopped."; fi
  exit 0
fi

mvn -B -q test-compile
if ! up; then
  nohup java -cp target/test-classes transitstub.TransitStubServer stubs/server/transit-data.txt \
    target/stub/server.p12 443 now > target/stub/server.log 2>&1 &
  echo $! > $pidfile
  for _ in $(seq 100); do up && break; sleep 0.1; done
fi
echo "Stub server: https://127.0.0.1:443 (log target/stub/server.log; stop: bash scripts/start.sh stop)"
mvn -B -q surefire:test -Dtest=StartMainScreen -Dsurefire.failIfNoSpecifiedTests=false
