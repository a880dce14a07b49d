/*
 * Loads prompt definitions from JSON files under server.home/conf/adsf/ai_agent/prompt into one
 * static JSONObject when the class initialises. It returns each agent's section as a read-only
 * view. The default file is read first, and the second file is then merged in through
 * loadPromptData; a file that is absent is skipped.
 */
package com.calvodex.aiagent.common.prompt.loader;

import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class PromptDataLoader {

    private static final Logger LOGGER = Logger.getLogger(PromptDataLoader.class.getName());
    private static final String DEFAULT_PROMPTS_PATH = System.getProperty("server.home") + File.separator +"conf"+File.separator
        +"adsf"+File.separator+"ai_agent"+File.separator+"prompt"+File.separator+"DefaultPrompts.json";
    private static final String OTHER_PROMPTS_PATH = System.getProperty("server.home") + File.separator +"conf"+File.separator
        +"adsf"+File.separator+"ai_agent"+File.separator+"prompt"+File.separator+"PromptData.json";
    private static JSONObject promptData;

    static {
        // An exception from reading or parsing is logged rather than thrown. promptData keeps
        // whatever was loaded before the failing file.
        try {
            Path defaultPromptsFile = Paths.get(DEFAULT_PROMPTS_PATH);
            Path otherPromptsFile = Paths.get(OTHER_PROMPTS_PATH);
            if(Files.exists(defaultPromptsFile))
                loadPromptData(defaultPromptsFile);
            if(Files.exists(otherPromptsFile))
                loadPromptData(otherPromptsFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to load or parse critical prompt data from PromptData.json", e);
        }
    }

    private PromptDataLoader() {
    }

    /**
     * Retrieves the prompt data for the agent based on its name. Returns an unmodifiable JSONObject.
     *
     * @return The prompt data
     */
    public static JSONObject getPromptDataForAgent(String name) {
        // org.json throws JSONException when name is missing or its value is not an object.
        return new ReadOnlyJSONObject(promptData.getJSONObject(name));
    }

    public static void loadPromptData(Path jsonPath) throws IOException {
        // Decodes the bytes with the platform default charset.
        String content = new String(Files.readAllBytes(jsonPath));
        // The first file loaded becomes the base object. Each later file goes to
        // JSONUtil.appendJSON, with the new object first and the existing data second.
        if(promptData == null)
            promptData = new JSONObject(content);
        else
            promptData = JSONUtil.appendJSON(new JSONObject(content),promptData);
    }
}
