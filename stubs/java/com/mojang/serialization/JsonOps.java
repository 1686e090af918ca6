// Stand-in for DFU's JsonOps: the JSON format the codecs read (the only one here).
package com.mojang.serialization;

/**
 * This stub holds no operations, unlike DFU's JsonOps, which converts data to and from Gson
 * JsonElements.
 */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}
}
