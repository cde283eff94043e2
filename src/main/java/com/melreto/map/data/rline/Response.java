/*
 * Decodes a server reply. Non-empty bytes go through Native.decode2, are parsed as a protobuf
 * Response, and each Any item is unpacked into a Monitor, Dispatch or Error message. messages
 * holds one entry per item in the same order, with null for any other type, so an index into the
 * reply is also an index into messages. info(item) then reads the Info field from whichever of the
 * three types sits at that index.
 */
package com.melreto.map.data.rline;

import com.google.protobuf.Any;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.melreto.map.tool.Native;

import java.util.ArrayList;
import java.util.List;

import protoc.Protoc;

public class Response {

    public List<GeneratedMessageV3> messages = new ArrayList<GeneratedMessageV3>();

    /**
     * Null or empty input, or bytes that fail to parse, leave messages empty. A parse failure on a
     * later item keeps the items already added, because the exception is caught outside the loop.
     */
    public Response(byte[] bytes) {
        if (bytes != null) {
            if (bytes.length > 0) {
                bytes = Native.decode2(bytes);
                try {
                    Protoc.Response response = Protoc.Response.parseFrom(bytes);
                    for (int i = 0; i < response.getItemsCount(); ++i) {
                        Any any = response.getItems(i);
                        if (any.is(Protoc.Response.Monitor.class)) {
                            Protoc.Response.Monitor message = Protoc.Response.Monitor.parseFrom(any.getValue());
                            messages.add(message);
                        } else if (any.is(Protoc.Response.Dispatch.class)) {
                            Protoc.Response.Dispatch message = Protoc.Response.Dispatch.parseFrom(any.getValue());
                            messages.add(message);
                        } else if (any.is(Protoc.Response.Error.class)) {
                            Protoc.Response.Error message = Protoc.Response.Error.parseFrom(any.getValue());
                            messages.add(message);
                        } else {
                            messages.add(null);
                        }
                    }
                } catch (InvalidProtocolBufferException ex) {
                    ex.printStackTrace(); 
                }
            }
        }
    }

    /**
     * Returns null when item is at or past the end, or when the entry is null or of none of the
     * three types. For example, with two messages, info(2) returns null without throwing. A
     * negative item passes the size check, and get() then throws.
     */
    public Protoc.Info info(int item) {
        Protoc.Info info = null;
        if (messages.size() > item) {
            GeneratedMessageV3 m = messages.get(item);
            if (m != null) {
                if (m instanceof Protoc.Response.Monitor) {
                    info = ((Protoc.Response.Monitor)m).getInfo();
                } else if (m instanceof Protoc.Response.Dispatch) {
                    info = ((Protoc.Response.Dispatch)m).getInfo();
                } else if (m instanceof Protoc.Response.Error) {
                    info = ((Protoc.Response.Error)m).getInfo();
                }
            }
        }
        return info;
    }

}
