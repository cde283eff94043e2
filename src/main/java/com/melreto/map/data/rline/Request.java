/*
 * Builds a request as an ordered list of items, each wrapped in a protobuf Any that selects a
 * station either by sequence number or by name. The info and direction flags are copied into each
 * item. toString() serialises the accumulated request, passes the bytes through Native.encode2 and
 * returns Base64 text rather than a readable description.
 */
package com.melreto.map.data.rline;

import android.util.Base64;

import com.google.protobuf.Any;
import com.melreto.map.tool.Native;

import protoc.Protoc;

public class Request {

    private Protoc.Request.Builder mBuilder = Protoc.Request.newBuilder();

    public void add(boolean info, String line, boolean direction, int sequence) {
        Protoc.Request.Sequence.Builder sequenceBuilder = Protoc.Request.Sequence.newBuilder();
        sequenceBuilder.setInfo(info);
        sequenceBuilder.setLine(line);
        sequenceBuilder.setDirection(direction);
        sequenceBuilder.setSequence(sequence);
        mBuilder.addItems(Any.newBuilder().setTypeUrl("/protoc.Request.Sequence").setValue(sequenceBuilder.build().toByteString()).build());
    }

    public void add(boolean info, String line, boolean direction, String name) {
        Protoc.Request.Name.Builder nameBuilder = Protoc.Request.Name.newBuilder();
        nameBuilder.setInfo(info);
        nameBuilder.setLine(line);
        nameBuilder.setDirection(direction);
        nameBuilder.setName(name);
        mBuilder.addItems(Any.newBuilder().setTypeUrl("/protoc.Request.Name").setValue(nameBuilder.build().toByteString()).build());
    }

    @Override
    public String toString() {
        // The builder is never cleared, so each call encodes every item added so far, in the order
        // of the add calls.
        Protoc.Request request = mBuilder.build();
        byte[] bytes = request.toByteArray();
        bytes = Native.encode2(bytes);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

}
