/*
 * Splits a byte stream into lines ending in CR LF and runs them through a three-state machine that
 * gathers them into the list held in data. readCrlfLine returns each raw line with its CR LF,
 * which parseLine requires. parseLine appends every line and moves from state 1 to 2 on a line
 * matching either start pattern. In state 2 it records any parsed length into position, and on the
 * empty line it either builds a result and resets or moves to state 3. data must hold an
 * ArrayList<String> before parseLine is called.
 */
package com.callanex.streamlab;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;

public final class LineParserState {

    /**
     * 1: waiting for the first line, 2: reading lines up to an empty one, 3: past the empty line.
     */
    public int state;

    public Object data;

    public long position;

    public LineParserState(Channel data, int state, long position) {
        this.data = data;
        this.state = state;
        this.position = position;
    }

    /**
     * Keeps the last two bytes read in temp and stops once they are CR then LF, so the result
     * starts with first and ends with CR LF: first 'A' then 'B', '\r', '\n' gives "AB\r\n". It
     * always reads at least one more byte, and end of stream before CR LF throws EOFException.
     */
    public static byte[] readCrlfLine(byte first, DataInputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] temp = {
            first, stream.readByte()
        };
        result.write(temp);
        while (temp[0] != '\r' || temp[1] != '\n') {
            temp[0] = temp[1];
            temp[1] = stream.readByte();
            result.write(temp[1]);
        }
        return result.toByteArray();
    }

    public j5.i0_2 parseLine(byte[] bytes) throws q0.g0_2 {
        ArrayList<String> prevLine = (ArrayList<String>) data;
        y4.f.g(bytes.length >= 2 && bytes[bytes.length - 2] == '\r'
                && bytes[bytes.length - 1] == '\n');

        String line = new String(bytes, 0, bytes.length - 2, j1.z_2.l);

        // Every line is kept, including ones seen in state 1 that do not match a start pattern.
        prevLine.add(line);

        int current = this.state;
        if (current != 1) {
            // Any state other than 1 or 2, including 3, throws until state is reset from outside.
            if (current != 2) {
                throw new IllegalStateException();
            }
            long length;
            try {
                Matcher matcher = j1.a0_2.c.matcher(line);
                if (matcher.find()) {
                    String value = matcher.group(1);
                    Objects.requireNonNull(value);
                    length = Long.parseLong(value);
                } else {
                    length = -1L;
                }
            } catch (NumberFormatException e) {
                throw q0.g0_2.b(line, e);
            }
            // -1 marks a line with no match, so an earlier length stays in position.
            if (length != -1L) {
                position = length;
            }
            if (line.isEmpty()) {
                // The empty line ends the block: with no positive length the gathered lines become
                // the result and everything resets to state 1. With length 512 it goes to state 3
                // and returns null, leaving 512 in position.
                if (position <= 0L) {
                    j5.i0_2 cuePoint = j5.i0_2.k(prevLine);
                    prevLine.clear();
                    state = 1;
                    position = 0L;
                    return cuePoint;
                }
                state = 3;
            }
        } else if (j1.a0_2.a.matcher(line).matches()
                || j1.a0_2.b.matcher(line).matches()) {
            state = 2;
        }
        // Null means no block has been completed by this line.
        return null;
    }

    public LineParserState(int state, URL data, long position) {
        this.state = state;
        this.data = data;
        this.position = position;
    }

    public LineParserState() {}
}
