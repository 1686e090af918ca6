/*
 * Plain mutable holder pairing an item id with a b64 string, both public.
 */
package com.example.generichenshin.addon;

public class SavedItemEntry {
    public String itemId;
    public String b64;
    /**
     * Leaves both fields null until they are assigned directly.
     */
    public SavedItemEntry() {}
    public SavedItemEntry(String itemId, String b64) {
        this.itemId = itemId;
        this.b64 = b64;
    }
}
