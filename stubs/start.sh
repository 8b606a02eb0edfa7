#!/usr/bin/env bash
# Starts the app in Robolectric against a reader stand-in: bash stubs/start.sh [module] [tag]
#   module: agrident | elatec | idh600 | idtronic (default elatec)
#   tag:    "<TagType id>:<ID as the reader sends it>[:<page>=<hex>,...]" (a default per module)
cd "$(dirname "$0")/.." && exec mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.module="${1:-}" -Dstart.tag="${2:-}"
