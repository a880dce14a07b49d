#!/bin/sh
# Run by the product (ESWrapperProcess) as: sh prerequisite.sh <bin>/wrapper ../config/wrapper.conf,
# from this bin folder. Checks what the bundled Elasticsearch needs, then runs the wrapper.
command -v java >/dev/null 2>&1 || { echo "java is not on the PATH" >&2; exit 1; }
mkdir -p ../temp ../logs
exec sh "$@"
