#!/bin/bash
# Starts the stand-in for the app's outside servers (stubs/server.py: transit search, feedback,
# push-id registration, launch-screen ad) on 127.0.0.1:80 and :443. Run from the repo root.
# Makes target/stubs/cert.pem (+ key) and target/stubs/truststore.jks (password changeit) if missing.
set -e
D=target/stubs
mkdir -p $D
if [ -f $D/server.pid ] && kill -0 "$(cat $D/server.pid)" 2>/dev/null; then echo "stubs already running (pid $(cat $D/server.pid))"; exit 0; fi
if [ ! -f $D/cert.pem ] || [ ! -f $D/key.pem ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=metro-stubs" -keyout $D/key.pem -out $D/cert.pem \
		-addext "subjectAltName=DNS:transit.yahoo.co.jp,DNS:service.metroapp.example,DNS:b2b.metroapp.example,DNS:launch.example,IP:127.0.0.1" 2>/dev/null
	rm -f $D/truststore.jks
fi
[ -f $D/truststore.jks ] || keytool -importcert -noprompt -alias metro-stubs -file $D/cert.pem -keystore $D/truststore.jks -storetype JKS -storepass changeit >/dev/null 2>&1
nohup python3 stubs/server.py $D $D/cert.pem $D/key.pem >$D/server.log 2>&1 &
echo $! >$D/server.pid
i=0
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; do
	i=$((i+1)); sleep 0.2
	if [ $i -gt 100 ] || ! kill -0 "$(cat $D/server.pid)" 2>/dev/null; then echo "stubs failed to start, see $D/server.log"; cat $D/server.log; exit 1; fi
done
echo "stubs running (pid $(cat $D/server.pid)) on 127.0.0.1:80 and :443; JVM: -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=$D/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
