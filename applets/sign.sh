#!/usr/bin/env bash
# Signs target/akt-bus.jar (Crimson inside) with a self-signed key made here, so that
# IcedTea-Web grants the applets the sockets they open. No key is kept in the repository.
set -e
cd "$(dirname "$0")/../target"
[ -f applets.keystore ] || keytool -genkeypair -keystore applets.keystore -storepass aktbus-applets \
	-alias aktbus -keyalg RSA -dname "CN=AKT message bus applets" -validity 365
jarsigner -keystore applets.keystore -storepass aktbus-applets akt-bus.jar aktbus
