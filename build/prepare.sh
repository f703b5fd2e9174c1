#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: puts the AAR classes on the class path,
# links the app's and the libraries' resources with aapt into one resources apk, writes the
# libraries' R classes and tells Robolectric where the apk and the manifest are.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf $T/libres $T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/libres $T/generated-sources/r $T/aars/main $T/aars/all

unpack() { # aar, classes dir
  local tmp; tmp=$(mktemp -d)
  unzip -qo "$1" -d "$tmp"
  if [ -f "$tmp/classes.jar" ]; then unzip -qo "$tmp/classes.jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'; fi
  echo "$tmp"
}

packages=()
res_args=()
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$T/aars/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  tmp=$(unpack "$aar" "$dest")
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    cp -r "$tmp/res" "$T/libres/$name"
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$T/libres/$name" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$T/libres/$name")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  rm -rf "$tmp"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$extra"
# The app keeps its own R.java with fixed ids (res/values/public.xml pins them).
rm -f $T/generated-sources/r/app/norvoria/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=app.norvoria
PROPS
