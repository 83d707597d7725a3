#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: classes onto the class path, resources for aapt;
# then zips the SDK's bundled profile (src/main/profile) into res/raw, links the app's resources with
# theirs and writes R.java for every package (the app's, the SDK's com.sollevel and app.core, and
# each library's), the resources apk, and the
# test_config.properties through which Robolectric finds the manifest, that apk and the assets.
# With --link it only links again (the AARs unpacked by an earlier run).
set -euo pipefail
t=target; mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
S=(); P=(com.sollevel app.core)
for f in $t/aars/*.aar; do
  n=$(basename "$f" .aar); d=$t/aar/$n
  if [ "${1:-}" != --link ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    case $n in rxlifecycle-android-*|rxlifecycle-components-*)   # built on android.support.*: jetify to androidx
      java -cp "$t/jetifier/*" build/Jetify.java "$d/classes.jar" "$d/jetified.jar" 2>/dev/null; mv "$d/jetified.jar" "$d/classes.jar";; esac
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# the SDK's bundled profile: the files of src/main/profile, zipped with sorted entries and fixed times
python3 - src/main/profile src/main/res/raw/open_mobile_profile.zip <<'Z'
import io, os, sys, zipfile
src, out = sys.argv[1:]; buf = io.BytesIO()
with zipfile.ZipFile(buf, 'w', zipfile.ZIP_STORED) as z:
    for root, dirs, files in sorted(os.walk(src)):
        for f in sorted(files):
            path = os.path.join(root, f); info = zipfile.ZipInfo(os.path.relpath(path, src).replace(os.sep, '/'), (1980, 1, 1, 0, 0, 0))
            info.external_attr = 0o644 << 16; z.writestr(info, open(path, 'rb').read())
if not os.path.exists(out) or open(out, 'rb').read() != buf.getvalue(): open(out, 'wb').write(buf.getvalue())
Z
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=de.pelrenor.hotspotflat
P
