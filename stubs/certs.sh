#!/usr/bin/env bash
# Part of the stand-in servers (stubs/server.py): a self-signed certificate for the https hosts that
# the proxy answers itself, and the PKCS12 trust store that the app's JVM is given so that it trusts it.
set -e
dir=$1
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stand-in servers" \
  -addext "subjectAltName=DNS:api.twitter.com,DNS:userstream.twitter.com,DNS:maps.googleapis.com" \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stubs -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
