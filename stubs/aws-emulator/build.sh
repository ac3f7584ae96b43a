#!/usr/bin/env bash
# Builds the AWS emulator stand-in image (aws-emulator-stand-in:latest) from a Debian root file
# system made with debootstrap, since no image registry is reachable. Skips when the image exists.
set -euo pipefail
cd "$(dirname "$0")"
image=aws-emulator-stand-in:latest
docker image inspect "$image" > /dev/null 2>&1 && exit 0
mirror=$(awk '/^URIs:/ { print $2; exit }' /etc/apt/sources.list.d/debian.sources 2>/dev/null || true)
root=$(mktemp -d)
trap 'rm -rf "$root"' EXIT
debootstrap --variant=minbase --include=python3,openssl bookworm "$root" "${mirror:-http://deb.debian.org/debian}"
rm -rf "$root"/var/cache/apt/archives/*.deb "$root"/var/lib/apt/lists/*
install -m 0755 server.py "$root/usr/local/bin/aws-emulator"
tar -C "$root" -c . | docker import \
    -c 'ENTRYPOINT ["python3", "/usr/local/bin/aws-emulator"]' \
    -c 'ENV HOME=/home/emulator' - "$image"
