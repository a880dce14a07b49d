package com.calvodex.ads.fw.common.export.itext.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamDataSourceTest {

    @TempDir
    Path dir;

    /**
     * Returns the absolute path because that is what the file-name list passed to the data source
     * carries.
     */
    private String file(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file.toAbsolutePath().toString();
    }

    @Test
    void anEmptyFileBetweenTwoFilesDoesNotEndTheRows() throws Exception {
        // server.home is resolved against the working directory, so the test has to run from the
        // project root.
        System.setProperty("server.home", new File("product").getAbsolutePath());
        ObjectFactory.getInstance();
        AuthUtil.setUserCredential(new Credential(1401L, null, null, null, null, null, null, null, null, null, null));
        // Each file holds one JSON object per line. part2.json is empty and sits between two files
        // of one row each.
        JSONArray fileNames = new JSONArray().put(file("part1.json", "{\"Name\":\"Ann Lee\"}\n")).put(file("part2.json", ""))
                .put(file("part3.json", "{\"Name\":\"Raj Patel\"}\n"));
        DefaultExportDataList dataList = new DefaultExportDataList() {
            @Override
            public JSONArray getNextList() {
                // All file names come in one call already marked completed, so any early end of
                // rows comes from reading the files, not from the data list.
                setDataFillCompleted();
                return fileNames;
            }
        };
        StreamDataSource dataSource = new StreamDataSource();
        dataSource.init(1, 1L, dataList);
        List<String> names = new ArrayList<>();
        while (dataSource.hasNext()) {
            names.add(((JSONObject) dataSource.next()).getString("Name"));
        }
        dataSource.handleTermination();
        assertEquals(Arrays.asList("Ann Lee", "Raj Patel"), names);
    }
}
