#!/usr/bin/env bash
# Start command: builds the app and runs it under Robolectric (its host here) against the stub
# server, through the runner src/test/java/com/jx/market/StartApp.java. Native graphics (for the
# PNG of the screen) load on x86_64 only with the pinned nativeruntime, so elsewhere it runs without.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
if [ "$(uname -m)" = x86_64 ]; then mode=NATIVE; fi
exec mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode "$@"
