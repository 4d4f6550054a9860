/*
 * Stand-in for the native Lua engine libXtGameTool behind utils/script/GameTool (outside code,
 * absent): a Robolectric shadow of GameTool's native methods. It loads a Lua file and lists its
 * `function name()` entries as LuaFuncObj (the name, and the `--` comment line right above it as
 * description, the name when there is none), and remembers the enabled function. Running the
 * script (screen capture, touches) is the engine's and is not done; the other natives do nothing.
 * Registered in robolectric.properties (shadows=, instrumentedPackages=com.obsalia.gamecommunity.utils.script).
 */
package com.obsalia.gamecommunity.stubs;

import com.obsalia.gamecommunity.utils.script.GameTool;
import com.obsalia.gamecommunity.utils.script.LuaFuncObj;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(GameTool.class)
public class ShadowGameTool {
    private static final Pattern FUNCTION = Pattern.compile("^function\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\(\\s*\\)");

    private static String loadedFile;
    private static final List<LuaFuncObj> funcs = new ArrayList<>();
    private static String enabledFunc;

    /** The shadow is the library: there is nothing to load. */
    @Implementation
    protected static void LoadLibGameTool() {
    }

    /** Loads the Lua file filePathName; fileName (the log name) is not used here. */
    @Implementation
    protected static boolean loadLuaFile(String fileName, String filePathName, int sum) {
        List<LuaFuncObj> found = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePathName), "UTF-8"));
            try {
                String comment = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    Matcher matcher = FUNCTION.matcher(trimmed);
                    if (matcher.find()) {
                        LuaFuncObj func = new LuaFuncObj();
                        func.setFunc(matcher.group(1), comment != null ? comment : matcher.group(1));
                        found.add(func);
                    }
                    comment = trimmed.startsWith("--") ? trimmed.substring(2).trim() : null;
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return false;
        }
        unloadLuaFile();
        loadedFile = filePathName;
        funcs.addAll(found);
        return true;
    }

    @Implementation
    protected static ArrayList<LuaFuncObj> getLuaFuncs() {
        return new ArrayList<>(funcs);
    }

    @Implementation
    protected static void enableLuaFunc(String funcName, boolean isEnable) {
        if (isEnable) {
            enabledFunc = funcName;
        } else if (funcName.equals(enabledFunc)) {
            enabledFunc = null;
        }
    }

    @Implementation
    protected static void unloadLuaFile() {
        loadedFile = null;
        funcs.clear();
        enabledFunc = null;
    }

    @Implementation
    protected static void setScreenImgWH(int w, int h, int dpi) {
    }

    @Implementation
    protected static void setJniEnv(Object activity, Object context) {
    }

    @Implementation
    protected static void setPackageName(String packageName, String dataPath, String nativePath) {
    }

    /** The Lua file loaded, null when none. */
    public static String getLoadedFile() {
        return loadedFile;
    }

    /** The function enabled, null when none. */
    public static String getEnabledFunc() {
        return enabledFunc;
    }

    @Resetter
    public static void reset() {
        unloadLuaFile();
    }
}
