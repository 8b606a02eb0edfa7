#!/usr/bin/env bash
# Build step run by Maven in generate-sources (arguments: target dir, app package, LOGLEVEL):
# unpacks the AARs that dependency:copy-dependencies left in target/aars and target/test-aars,
# links R with Debian's aapt, writes BuildConfig and Robolectric's test_config.properties.
set -euo pipefail
target=$(realpath "$1"); manifest=$(realpath src/main/AndroidManifest.xml)
unpack() {  # unpack every AAR in $1 into $1/<name>/ and extract its classes.jar + libs/*.jar into $2
  for aar in "$1"/*.aar; do [ -e "$aar" ] || continue; d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d" "$2"; (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && (cd "$2" && jar xf "$j"); done
  done; rm -f "$2/META-INF/MANIFEST.MF"; }
unpack "$target/aars" "$target/classes"            # main AARs -> compile + test class path
unpack "$target/test-aars" "$target/test-classes"  # test-only AARs (androidx.test:monitor, ...)
res=(-S src/main/res); pkgs=()
for d in "$target"/aars/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res")  # aapt v1 does not know aapt2's short <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"  # aapt -J needs the dir
aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$manifest" "$target/resources.ap_" "$2" > "$target/test-classes/com/android/tools/test_config.properties"
buildconfig="$target/generated-sources/r/${2//.//}/BuildConfig.java"
printf 'package %s;\n\n/** Generated build constants. */\npublic final class BuildConfig {\n    public static final int LOGLEVEL = %s;\n}\n' \
  "$2" "$3" > "$buildconfig"
