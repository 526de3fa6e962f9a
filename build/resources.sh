#!/usr/bin/env bash
# generate-sources step: jetifies the two support-library AARs, unpacks every AAR's classes into
# target/classes and links src/main/res with the AARs' resources into R classes and target/app.ap_.
set -e
target=target
aars=$target/aar
out=$target/aar-unpacked
mkdir -p "$out" "$target/classes" "$target/generated-sources/r"
for aar in "$aars"/appintro-*.aar "$aars"/filepicker-*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$aar.stamp" ] && [ "$aar.stamp" -nt "$aar" ] && continue
  java -cp "$(ls "$target"/jetifier/*.jar | tr '\n' ':')" build/Jetify.java "$aar" "$aar.jetified"
  mv "$aar.jetified" "$aar"
  touch "$aar.stamp"
done
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' >/dev/null 2>&1
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}"):com.pririvo.physicstoolboxsuite:net.dallatix.physicstoolboxsuitepro.AR
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/app.ap_" --extra-packages "$extra"
