#!/usr/bin/env bash
# Runs a command (such as `mvn -B test`) with the stand-in server of stubs/stubserver up: makes a
# certificate for config.example and localhost, a trust store and a hosts file that points both
# names at this machine, starts the server on port 443 unless one already runs, and hands the JVM
# options to the tests through -Dstub.jvm.args. Usage: bash stubs/with-stand-ins.sh mvn -B test
set -euo pipefail
cd "$(dirname "$0")/.."
dir="$PWD/target/stand-ins"
pass=changeit
mkdir -p "$dir"

running() { [ -f "$dir/server.pid" ] && kill -0 "$(cat "$dir/server.pid")" 2>/dev/null; }

if ! running; then
    rm -f "$dir/server.p12" "$dir/server.cer" "$dir/trust.p12"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 7 -dname CN=config.example \
        -ext SAN=dns:config.example,dns:localhost -keystore "$dir/server.p12" -storetype PKCS12 \
        -storepass "$pass" -keypass "$pass" 2>/dev/null
    keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.cer" 2>/dev/null
    keytool -importcert -noprompt -alias stub -file "$dir/server.cer" -keystore "$dir/trust.p12" \
        -storetype PKCS12 -storepass "$pass" 2>/dev/null
    printf '127.0.0.1 config.example localhost\n' > "$dir/hosts"
    rm -rf "$dir/classes"
    javac -d "$dir/classes" stubs/stubserver/*.java
    java -cp "$dir/classes" stubserver.StandInServer 443 "$dir/server.p12" "$pass" "$PWD/stubs" > "$dir/server.log" 2>&1 &
    echo $! > "$dir/server.pid"
    trap 'kill "$(cat "$dir/server.pid")" 2>/dev/null; rm -f "$dir/server.pid"' EXIT
    for _ in $(seq 1 50); do
        grep -q "stand-in server" "$dir/server.log" && break
        running || { cat "$dir/server.log"; exit 1; }
        sleep 0.2
    done
fi

"$@" "-Dstub.jvm.args=-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/trust.p12 -Djavax.net.ssl.trustStorePassword=$pass -Djavax.net.ssl.trustStoreType=PKCS12"
