/*
 * Pairs a string with a boolean and converts both to and from one semicolon-joined string.
 */
package com.lantenex.android.britishgas.model;

import com.lantenex.android.britishgas.util.Formats;

public class FlaggedValue implements Persistable {
    private String value;
    private boolean flag;
    
    public FlaggedValue(){
        
    }
    
    public FlaggedValue(String value, boolean flag){
        this.value = value;
        this.flag = flag;
    }

    @Override
    public final void deserialize(String data) {
        // ("a", true) gives "a;true" and splits back to "a" and "true". A null value is written as
        // "null", and a value containing ";" keeps only its first piece.
        String[] parts = data.split(";");
        this.value = parts[0];
        this.flag = Formats.parseBoolean(parts[1]);
    }

    @Override
    public final String serialize() {
        return value + ";" + flag;
    }
    
    public final String getValue(){
        return value;
    }
    
    public final boolean isFlag(){
        return flag;
    }
}
