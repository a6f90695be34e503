#!/usr/bin/env bash
# Starts the app: the backend and store stand-in (stubs/server.py), then the manifest's launcher
# activity, SplashActivity, under Robolectric, with what a phone gives (Play services, the location
# permission granted), printing each screen that it opens. Needs root (the stand-in listens on 443).
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/server.py > /dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
sleep 1
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
