#!/bin/bash
# Builds the app's resources with Debian's aapt: R classes for the app and every AAR
# (target/generated-sources/r) and the resource package Robolectric loads (target/resources.ap_).
set -e
cd "$(dirname "$0")"
T=target; RES=(-S src/main/res); PKGS=()
for d in $T/aars/*/; do
  m=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  case "$m" in androidx.*|butterknife|"") continue;; esac
  if [ -d $d/res ]; then RES+=(-S $d/res); PKGS+=($m); fi
done
rm -f $T/resources.ap_
mkdir -p $T/generated-sources/r $T/test-config/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages $(IFS=:; echo "${PKGS[*]}") \
  -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v 'nothing matches overlay file' || true
test -f $T/resources.ap_
cat > $T/test-config/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=me.welvelor.keyblu
P
