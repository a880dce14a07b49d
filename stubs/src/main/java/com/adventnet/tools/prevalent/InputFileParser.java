// Stand-in for the host framework's licence library: reads a licence file. The stand-in verifies
// no licence file (see Wield), so what it hands back holds nothing of the file.
package com.adventnet.tools.prevalent;

public class InputFileParser {

    private final String licenseFile;

    public InputFileParser(String licenseFile) {
        this.licenseFile = licenseFile;
    }

    public DataClass getDataClass() {
        return new DataClass();
    }

}
