#!/usr/bin/env bash
# Android steps of the Maven build (called by maven-antrun-plugin at generate-sources):
# AAR classes onto the class paths, resources linked with Debian's aapt2 against the API 29 framework,
# library R classes generated, and Robolectric's test_config.properties written.
# The app's own R.java is checked in; its ids are kept through --stable-ids.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
app_r=$base/src/main/java/com/quadevik/nuush/R.java

# Each AAR copied by maven-dependency-plugin, unpacked once.
for scope in main test; do
  for a in "$target/aars/$scope"/*.aar; do
    [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"
  done
done

# AAR classes: main ones into target/classes, test-only ones into target/test-classes.
unpack_classes() { # <aar dir> <dest>
  mkdir -p "$2"
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
if [ ! -f "$target/aars/.classes-done" ]; then
  for aar in "$target"/aars/main/*/; do unpack_classes "$aar" "$target/classes"; done
  for aar in "$target"/aars/test/*/; do
    [ -d "$target/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
  done
  touch "$target/aars/.classes-done"
fi

# Compiled resources of each main AAR (values, drawables and colours for API 30+ and the lStar attribute don't
# link against API 29; the layouts do, and Glance needs its -v31 ones on Android 12+).
flat=$target/res-flat
mkdir -p "$flat"
packages=()
for aar in "$target"/aars/main/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$aar/res" ] || continue
  if [ ! -f "$flat/$name.zip" ]; then
    tmp=$target/res-filtered/$name
    rm -rf "$tmp" && mkdir -p "$tmp"
    for dir in "$aar"/res/*/; do
      d=$(basename "$dir")
      if [[ $d =~ -v([0-9]+)$ ]] && [ "${BASH_REMATCH[1]}" -ge 30 ] && [[ $d != layout-* ]]; then continue; fi
      mkdir -p "$tmp/$d"
      for f in "$dir"*; do
        case "$f" in
          *.xml) grep -v 'lStar' "$f" > "$tmp/$d/$(basename "$f")" || true ;;
          *) cp "$f" "$tmp/$d/" ;;
        esac
      done
    done
    aapt2 compile --dir "$tmp" -o "$flat/$name.zip"
  fi
done

# The app's resources, with the ids R.java holds.
rm -f "$flat/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
awk '
  /public static final class/ { type = $5 }
  /public static int/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    printf "com.quadevik.nuush:%s/%s = 0x%08x\n", type, name, id
  }' "$app_r" > "$target/stable-ids.txt"

# API 29's framework lacks the attributes of later APIs; the full manifest goes to Robolectric.
grep -v 'android:dataExtractionRules\|android:localeConfig' "$base/src/main/AndroidManifest.xml" > "$target/link-manifest.xml"

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
overlays=()
for z in "$flat"/*.zip; do [ "$(basename "$z")" = app.zip ] || overlays+=(-R "$z"); done
overlays+=(-R "$flat/app.zip")
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$target/link-manifest.xml" --auto-add-overlay \
  --stable-ids "$target/stable-ids.txt" -A "$base/src/main/assets" --java "$gen" --extra-packages "$extra" \
  -o "$target/nuush-res.apk" "${overlays[@]}"
rm -f "$gen/com/quadevik/nuush/R.java"

# Robolectric reads the linked resources from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/nuush-res.apk
android_custom_package=com.quadevik.nuush
EOF
