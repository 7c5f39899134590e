#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar-files into
# target/classes, rewrites the support-library ones to AndroidX with Jetifier, and links the
# app's and the AARs' resources with Debian's aapt into R classes and target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/jetified
res_dirs=() packages=()
for aar in $T/aar-files/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aars/$name
	if [ ! -f "$dir/.done" ]; then
		case $name in
			appintro-*|Droppy-*|floatingactionbutton-*)
				java -cp "$JETIFIER_CLASSPATH" build/Jetify.java "$aar" "$T/jetified/$name.aar" >/dev/null
				aar=$T/jetified/$name.aar ;;
		esac
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $T/classes
		done
		# aapt v1 wants <item type="id"> where newer AARs write <id>.
		[ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
			-exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
		touch "$dir/.done"
	fi
	if [ -d "$dir/res" ]; then
		res_dirs+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/app.ap_ --extra-packages "$extra"
