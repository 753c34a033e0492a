#!/usr/bin/env bash
# Puts the AndroidX libraries fetched into $1 (by the pom) on the class path in $2, with the R classes
# that aapt makes from their resources, and tells Robolectric where the app's resources are.
set -euo pipefail
aars=$1 classes=$2
target=$(dirname "$classes") gen=$target/generated-r
mkdir -p "$classes" "$gen"
res=() packages=()
for f in "$aars"/*.jar; do unzip -qo "$f" -d "$classes"; done
for f in "$aars"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$classes"
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt knows neither API 31's android:lStar nor AAPT2's <id name="x"/> shorthand
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
manifest=$PWD/src/main/AndroidManifest.xml apk=$target/resources.ap_
aapt package -f -m --auto-add-overlay -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$apk"
rm -f "$classes/module-info.class"
javac -nowarn -d "$classes" $(find "$gen" -name R.java)
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_resources=$target/merged-res
android_merged_assets=$target/merged-assets
android_resource_apk=$apk
android_custom_package=com.example.seriesdonghua
PROPS
