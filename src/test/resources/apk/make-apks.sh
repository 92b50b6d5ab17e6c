#!/usr/bin/env bash
# Makes the signed test APKs beside this script (committed; run again only to change them).
# key1 signs the updates of the "installed" apps; key2 signs one of another signer.
set -euo pipefail
cd "$(dirname "$0")"
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
for key in key1 key2; do
  keytool -genkeypair -keystore "$work/$key.jks" -storepass secret -keypass secret -alias "$key" \
    -dname "CN=$key" -keyalg RSA -keysize 2048 -validity 36500 >/dev/null 2>&1
done
apk() { # file package versionCode label key
  cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$2"
    android:versionCode="$3" android:versionName="$3.0"><application android:label="$4"/></manifest>
XML
  aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$1"
  jarsigner -keystore "$work/$5.jks" -storepass secret -sigalg SHA256withRSA -digestalg SHA-256 "$1" "$5" >/dev/null
}
apk accuops-2.apk com.zippyyum.accuops 2 AccuOps key1
apk accuops-3.apk com.zippyyum.accuops 3 AccuOps key1
apk accuops-2-key2.apk com.zippyyum.accuops 2 AccuOps key2
apk printer-2.apk transact.boha.printer.service 2 "Printer Service" key1
apk notes-2.apk com.example.notes 2 Notes key1
