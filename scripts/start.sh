#!/usr/bin/env bash
# Starts the app: brings up the feed server stand-in on 127.0.0.1, then runs the start example
# (StartExample under src/test), which launches the launcher activity under Robolectric with the
# JVM's proxy settings pointed at that server, and prints what the list screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/install-tools.sh
log=$(mktemp)
java stubs/feed/FeedServer.java 0 stubs/feed > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true; rm -f "$log"' EXIT
for _ in $(seq 1 100); do
  port=$(head -n 1 "$log" 2>/dev/null || true)
  [ -n "$port" ] && break
  sleep 0.2
done
[ -n "$port" ] || { echo "feed server did not start" >&2; cat "$log" >&2; exit 1; }
set +e
mvn -B -ntp -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false \
  -Dfeed.proxyHost=127.0.0.1 -Dfeed.proxyPort="$port" -DtrimStackTrace=false 2>&1 |
  grep -v -e '^Intent = .*Matching wrappers' -e 'requires Java 21'
exit "${PIPESTATUS[0]}"
