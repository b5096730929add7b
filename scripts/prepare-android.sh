#!/usr/bin/env bash
# Build step run by Maven (generate-sources): brings in what Gradle and the Android SDK would.
# - Cordova's framework Java sources, from the npm package cordova-android (not committed);
# - the classes.jar of each AAR that Maven copied to target/aars, into target/classes;
# - R for com.jalbebex.app and each AAR's package, and target/resources.apk for Robolectric,
#   made by Debian's aapt from src/main/res and the AARs' res.
set -euo pipefail
cordova_version="$1"
target=target
framework_res=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$target/cordova-android/package/framework/src" ]; then
  mkdir -p "$target/cordova-android"
  (cd "$target/cordova-android" && npm pack --silent "cordova-android@$cordova_version" >/dev/null &&
    tar xzf "cordova-android-$cordova_version.tgz")
fi

mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    # framework-res.apk is API 29: drop qualifiers past it; aapt 1 reads an id only in its long form
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.apk" \
  --extra-packages "$extra"
