#!/usr/bin/env bash
# Installs what the build needs beyond Java and Maven: Debian's aapt and the Android framework
# resources it links against. Does nothing when both are there.
set -euo pipefail
if command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO apt-get update -qq
$SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
