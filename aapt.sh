#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt: unpacks each AAR that Maven copied into target/aar, puts its classes
# on the class path (target/classes), links the app's and the AARs' resources into target/resources.ap_, writes the R
# classes into target/generated-sources/r, and tells Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res_args=()
packages=
for aar in target/aar/*.aar; do
	dir=${aar%.aar}
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		(cd "$dir" && jar xf "$base/$aar")
		if [ -d "$dir/res" ]; then
			find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
		fi
		if [ -f "$dir/classes.jar" ]; then
			(cd target/classes && jar xf "$base/$dir/classes.jar")
			rm -rf target/classes/META-INF
		fi
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
	fi
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	if [ -n "$package" ]; then
		packages="${packages:+$packages:}$package"
	fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
	-J target/generated-sources/r \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" \
	--extra-packages "$packages" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.pririzo
PROPS
