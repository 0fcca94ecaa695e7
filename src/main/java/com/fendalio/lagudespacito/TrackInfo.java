/*
 * read first fills a ten-byte header. If it is an ID3v2.3 or 2.4 header, it reads the whole tag
 * and walks its frames, keeping four text frames. Otherwise it buffers the rest of the stream and
 * looks for the 128-byte ID3v1 block at the end. text, syncsafe and fill are the byte helpers both
 * paths share.
 */
package com.fendalio.lagudespacito;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A file's tags: title, artist, album and year, read from an mp3's ID3v2.3/2.4 tag at its start
 * or, when there is none, from an ID3v1 tag at its end. Tags that aren't there are empty.
 */
public class TrackInfo
{
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * A note shown before the rest of the info; the readers here leave it empty.
     */
    public String error = "";

    /**
     * Reads the tags from the file's bytes.
     */
    static TrackInfo read(InputStream in) throws IOException
    {
        TrackInfo info = new TrackInfo();
        byte[] head = new byte[10];
        int length = fill(in, head);
        if (length == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3' && (head[3] == 3 || head[3] == 4))
        {
            // The tag size sits in header bytes 6 to 9 as a syncsafe number, e.g. 00 00 02 01
            // gives 2 × 128 + 1 = 257; a short stream leaves the unread end zeroed, which ends the
            // frame loop.
            byte[] tag = new byte[syncsafe(head, 6)];
            fill(in, tag);
            int pos = 0;
            // A zero byte where a frame id would start marks padding, and every frame needs its
            // full ten-byte header within what is left.
            while (pos + 10 <= tag.length && tag[pos] != 0)
            {
                String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
                // ID3v2.4 frame sizes are syncsafe, ID3v2.3 ones plain 32-bit numbers.
                int size = head[3] == 4 ? syncsafe(tag, pos + 4)
                        : (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16 | (tag[pos + 6] & 0xff) << 8 | (tag[pos + 7] & 0xff);
                pos += 10;
                // A frame size of zero or one running past the tag ends the walk, keeping the
                // fields found so far.
                if (size < 1 || size > tag.length - pos)
                {
                    break;
                }
                // A text frame's first byte picks the encoding (0 Latin-1, 1 UTF-16 with BOM, 2
                // UTF-16BE, 3 UTF-8); masking with 3 keeps the index inside the array.
                String text = text(tag, pos + 1, size - 1, TEXT_ENCODINGS[tag[pos] & 3]);
                if (id.equals("TIT2"))
                {
                    info.title = text;
                }
                else if (id.equals("TPE1"))
                {
                    info.artist = text;
                }
                else if (id.equals("TALB"))
                {
                    info.album = text;
                }
                else if (id.equals("TYER") || id.equals("TDRC"))
                {
                    info.year = text;
                }
                pos += size;
            }
            return info;
        }
        // Without an ID3v2 tag, the whole file is held in memory, starting with the header bytes
        // already consumed.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(head, 0, length);
        file.write(LoadTask.readAll(in));
        byte[] bytes = file.toByteArray();
        // ID3v1 fills the last 128 bytes: "TAG", then 30-byte title, artist and album fields and a
        // 4-byte year at offsets 3, 33, 63 and 93; files shorter than 128 bytes are skipped.
        int tagStart = bytes.length - 128;
        if (tagStart >= 0 && bytes[tagStart] == 'T' && bytes[tagStart + 1] == 'A' && bytes[tagStart + 2] == 'G')
        {
            info.title = text(bytes, tagStart + 3, 30, StandardCharsets.ISO_8859_1).trim();
            info.artist = text(bytes, tagStart + 33, 30, StandardCharsets.ISO_8859_1).trim();
            info.album = text(bytes, tagStart + 63, 30, StandardCharsets.ISO_8859_1).trim();
            info.year = text(bytes, tagStart + 93, 4, StandardCharsets.ISO_8859_1).trim();
        }
        return info;
    }

    private static final Charset[] TEXT_ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    /**
     * The text up to its first NUL.
     */
    private static String text(byte[] bytes, int offset, int length, Charset charset)
    {
        String s = new String(bytes, offset, length, charset);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    /**
     * Each of the four bytes contributes its low 7 bits, so the largest value is 2^28 - 1.
     */
    private static int syncsafe(byte[] b, int offset)
    {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7 | (b[offset + 3] & 0x7f);
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the number of bytes read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException
    {
        int length = 0;
        // Loops because read may return fewer bytes than asked for, and stops at end of stream.
        for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; )
        {
            length += n;
        }
        return length;
    }
}
