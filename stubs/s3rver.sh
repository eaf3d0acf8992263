#!/usr/bin/env bash
# Stand-in for Amazon S3, for local runs and tests only: the npm package s3rver 3.7.1 (a local
# S3-compatible server), installed with npm into stubs/.s3rver (untracked) and listening on
# 127.0.0.1 only, storing objects under DIR. Its credentials are S3RVER / S3RVER.
# Usage: bash stubs/s3rver.sh PORT DIR [BUCKET]   (runs in the foreground; stop it with Ctrl-C or kill PID)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
[ -x "$here/.s3rver/node_modules/.bin/s3rver" ] || npm install --silent --no-audit --no-fund --prefix "$here/.s3rver" s3rver@3.7.1 >&2
exec "$here/.s3rver/node_modules/.bin/s3rver" --address 127.0.0.1 --port "$1" --directory "$2" ${3:+--configure-bucket "$3"}
