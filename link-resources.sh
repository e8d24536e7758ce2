#!/usr/bin/env bash
# Called by the build (maven-antrun-plugin, generate-sources) with the framework-res.apk to link
# against and the paths of the dependencies' AARs. Puts each AAR's classes on the class path
# (target/classes), links their resources with the app's by Debian's aapt into target/app.apk with
# the library R classes in target/r, and tells Robolectric where the apk is.
set -e
framework=$1; shift
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes target/test-classes/com/android/tools
res=(); pkgs=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd target/classes && jar xf "../../$jar")
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know <id name=...>, only <item type="id" name=...>.
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -F target/app.apk -J target/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "android_resource_apk=$PWD/target/app.apk" > target/test-classes/com/android/tools/test_config.properties
