#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and builds
# the app's resources with Debian's aapt: R sources and the resource package Robolectric reads.
set -euo pipefail
target=$1
aars=$target/aars
res_args=()
packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for scope in main test; do
  [ "$scope" = main ] && classes=$target/classes || classes=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/x/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$classes"; fi
    done
    [ "$scope" = main ] && [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    # every AAR whose code reads resources gets its R class
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ch.icare.smartpics
PROPS
