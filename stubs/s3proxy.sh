#!/usr/bin/env bash
# Stand-in for Amazon S3: starts s3proxy (org.gaul:s3proxy) on 127.0.0.1:8180 with a transient
# in-memory blob store and no authentication, so any signed request is accepted, then loads the
# files of example/objects into bucket "example". Does nothing when s3proxy already answers.
set -euo pipefail
cd "$(dirname "$0")/.."
endpoint=http://127.0.0.1:8180
if ! curl -sf -o /dev/null "$endpoint/"; then
    jar=target/stubs/s3proxy-2.6.0-jar-with-dependencies.jar
    if [ ! -f "$jar" ]; then
        mvn -q -B dependency:copy -Dartifact=org.gaul:s3proxy:2.6.0:jar:jar-with-dependencies \
            -DoutputDirectory=target/stubs
    fi
    cat > target/stubs/s3proxy.conf <<CONF
s3proxy.endpoint=http://0.0.0.0:8180
s3proxy.authorization=none
s3proxy.ignore-unknown-headers=true
jclouds.provider=transient
jclouds.identity=example
jclouds.credential=example
CONF
    nohup java -jar "$jar" --properties target/stubs/s3proxy.conf > target/stubs/s3proxy.log 2>&1 &
    for _ in $(seq 60); do
        curl -sf -o /dev/null "$endpoint/" && break
        sleep 1
    done
    curl -sf -o /dev/null "$endpoint/" || { cat target/stubs/s3proxy.log; exit 1; }
fi
curl -sf -o /dev/null -X PUT "$endpoint/example" || true
for file in example/objects/*; do
    curl -sf -o /dev/null -T "$file" "$endpoint/example/$(basename "$file")"
done
