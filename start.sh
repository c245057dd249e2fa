#!/usr/bin/env bash
# Starts the app: the stand-in backend of stubs/, then the launcher activity under Robolectric (AppLauncher).
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/backend/server.py "$@" &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
