/*
 * Parses a binary resource made of sections into public fields; each section starts with the byte
 * 0xFF followed by a section flag. The whole file is read once into rawData by readFile and cached
 * there. Every load method finds its section with findSection and reads it through a
 * DataInputStream that starts just after the flag byte. setPath must be called before any load,
 * and it discards the cache so the next load rereads the file. loadAll runs the header, texts,
 * tiles, cells and regions loaders in turn over the same cached bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class DataLoader {
    // 数据区域标志
    public static final int HEADER_SECTION = 0x01;    // 基本信息
    /**
     * Each flag is the byte that follows 0xFF in the file to mark where that section begins.
     */
    public static final int TEXTS_SECTION = 0x02;     // 文本
    public static final int TILES_SECTION = 0x03;     // 图块
    public static final int CELLS_SECTION = 0x07;     // 单元
    public static final int REGIONS_SECTION = 0x0B;   // 区域矩形
    public static final int EXTRA_SECTION = 0x0C;     // 额外信息

    /**
     * Holds the whole resource contents. It is filled lazily by the first load after setPath and
     * then shared by every loader.
     */
    private byte[] rawData;
    private String path;

    // 各部分数据
    public short width;          // 宽
    public short height;         // 高
    public byte layerCount;      // 总层数
    public byte unitSize;        // unit大小
    public ActionInfo[] texts;
    public MapObject[] tileEntries;
    public FrameState[][] cells;
    public RegionRect[][] regions;
    public byte[] extraBytes;

    /**
     * The regions section holds an unsigned layer count, then for each layer a signed short rect
     * count and nine bytes per rect: left, top, right and bottom as shorts, plus one ignored byte.
     */
    private boolean loadRegions() {
        boolean ok = false;
        if (path != null) {
            try {
                if (rawData == null) {
                    rawData = readFile(path);
                }
                int pos = findSection(REGIONS_SECTION);
                if (pos >= 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rawData, pos + 1, rawData.length - pos - 1);
                    DataInputStream dis = new DataInputStream(bais);
                    int layers = dis.readByte() & 0xFF;
                    regions = new RegionRect[layers][];
                    for (int i = 0; i < layers; i++) {
                        int count = dis.readShort();
                        regions[i] = new RegionRect[count];
                        for (int j = 0; j < count; j++) {
                            regions[i][j] = new RegionRect();
                            regions[i][j].left = dis.readShort();
                            regions[i][j].top = dis.readShort();
                            regions[i][j].right = dis.readShort();
                            regions[i][j].bottom = dis.readShort();
                            dis.readByte(); // 跳过一个字节
                        }
                    }
                    dis.close();
                    bais.close();
                }
                // ok is also true when the section is absent or the file could not be read,
                // because findSection then returns -1. Only an IOException mid-parse, such as
                // running out of bytes, yields false, and it leaves partly filled arrays behind.
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * Returns the whole resource as bytes, or null if an IOException occurs. When available()
     * reports no usable length, it copies the stream in 256-byte chunks until read returns -1.
     * Otherwise it allocates exactly that many bytes.
     */
    private byte[] readFile(String file) {
        byte[] data = null;
        InputStream is = null;
        try {
            is = MIDPHelper.getResourceAsStream(file);
            int available = is.available();
            if (available <= 0) { // 无法取得文件长度
                ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
                byte[] buf = new byte[256];
                int n;
                while ((n = is.read(buf)) != -1) {
                    baos.write(buf, 0, n); // 读取文件内容
                }
                data = baos.toByteArray();
            } else {
                data = new byte[available];
                // A read may return fewer bytes than asked, so the buffer is filled in full.
                new DataInputStream(is).readFully(data);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    // 返回标志字节所在的位置，找不到时返回 -1
    private int findSection(int sectionFlag) {
        // Slides a two-byte window over rawData and stops at the first position where the previous
        // byte is 0xFF and the current one equals the flag. The returned index is that of the flag
        // byte. Example: for bytes 00 FF 02 05, searching for 0x02 returns 2. A null rawData gives
        // -1.
        byte[] buf = new byte[2];
        int filled = 0;
        for (int p = 0; rawData != null && p < rawData.length; p++) {
            byte b = rawData[p];
            if (filled <= 1) {
                buf[filled] = b;
                filled++;
            } else {
                buf[0] = buf[1];
                buf[1] = b;
            }
            if (buf[0] == (byte)0xFF && buf[1] == sectionFlag) { // 开头字符是0xFF
                return p;
            }
        }
        return -1;
    }

    /**
     * The texts section holds an unsigned count byte (0 to 255), then for each entry a kind byte
     * and a length-prefixed string read by readUTF. With a count of 0, texts keeps whatever it
     * held before.
     */
    public final boolean loadTexts() {
        boolean ok = false;
        if (path != null) {
            try {
                if (rawData == null) {
                    rawData = readFile(path);
                }
                int pos = findSection(TEXTS_SECTION);
                if (pos >= 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rawData, pos + 1, rawData.length - pos - 1);
                    DataInputStream dis = new DataInputStream(bais);
                    int count = dis.readByte() & 0xFF;
                    if (count > 0) {
                        texts = new ActionInfo[count];
                    }
                    for (int i = 0; i < count; i++) {
                        texts[i] = new ActionInfo();
                        texts[i].kind = dis.readByte();
                        texts[i].title = dis.readUTF();
                    }
                    dis.close();
                    bais.close();
                }
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * The tiles section holds an unsigned count byte, then 12 bytes per entry: x as an unsigned
     * byte; kind; y, width, height and index as shorts; then priority and category bytes.
     */
    public final boolean loadTileEntries() {
        boolean ok = false;
        if (path != null) {
            try {
                if (rawData == null) {
                    rawData = readFile(path);
                }
                int pos = findSection(TILES_SECTION);
                if (pos >= 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rawData, pos + 1, rawData.length - pos - 1);
                    DataInputStream dis = new DataInputStream(bais);
                    int count = dis.readByte() & 0xFF;
                    if (count > 0) {
                        tileEntries = new MapObject[count];
                    }
                    for (int i = 0; i < count; i++) {
                        tileEntries[i] = new MapObject();
                        // The & 0xFF keeps x in 0..255, so a stored 0xF0 becomes 240, not -16.
                        tileEntries[i].x = (short)(dis.readByte() & 0xFF);
                        tileEntries[i].kind = dis.readByte();
                        tileEntries[i].y = dis.readShort();
                        tileEntries[i].width = dis.readShort();
                        tileEntries[i].height = dis.readShort();
                        tileEntries[i].index = dis.readShort();
                        tileEntries[i].priority = dis.readByte();
                        tileEntries[i].category = dis.readByte();
                    }
                    dis.close();
                    bais.close();
                }
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * The cells section holds an unsigned layer count, then for each layer a signed short cell
     * count followed by three bytes per cell (mode, phase, level). cells is replaced even when
     * there are zero layers.
     */
    public final boolean loadCells() {
        boolean ok = false;
        if (path != null) {
            try {
                if (rawData == null) {
                    rawData = readFile(path);
                }
                int pos = findSection(CELLS_SECTION);
                if (pos >= 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rawData, pos + 1, rawData.length - pos - 1);
                    DataInputStream dis = new DataInputStream(bais);
                    int layers = dis.readByte() & 0xFF;
                    cells = new FrameState[layers][];
                    for (int i = 0; i < layers; i++) {
                        int count = dis.readShort();
                        cells[i] = new FrameState[count];
                        for (int j = 0; j < count; j++) {
                            cells[i][j] = new FrameState();
                            cells[i][j].mode = dis.readByte();
                            cells[i][j].phase = dis.readByte();
                            cells[i][j].level = dis.readByte();
                        }
                    }
                    dis.close();
                    bais.close();
                }
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * Each loader's result is ignored and true is always returned. The header loader runs first,
     * so its readFile call fills the cache that the others reuse.
     */
    public final boolean loadAll() {
        loadHeader();
        loadTexts();
        loadTileEntries();
        loadCells();
        loadRegions();
        return true;
    }

    /**
     * Clearing rawData forces the next loader to reread from the new path. Fields already parsed
     * from the old file stay in place until they are overwritten.
     */
    public final void setPath(String path) {
        this.path = path;
        rawData = null;
    }

    /**
     * The header section holds six bytes: width and height as shorts, then layerCount and unitSize
     * as bytes. This call also parses the extra section, which is an unsigned count followed by
     * that many raw bytes. The two sections are handled independently, so either may be missing.
     */
    public final boolean loadHeader() {
        boolean ok = false;
        if (path != null) {
            try {
                if (rawData == null) {
                    rawData = readFile(path);
                }
                int pos = findSection(HEADER_SECTION);
                int extraPos = findSection(EXTRA_SECTION);
                if (pos >= 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rawData, pos + 1, rawData.length - pos - 1);
                    DataInputStream dis = new DataInputStream(bais);
                    width = dis.readShort();
                    height = dis.readShort();
                    layerCount = dis.readByte();
                    unitSize = dis.readByte();
                    dis.close();
                    bais.close();
                }

                if (extraPos >= 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rawData, extraPos + 1, rawData.length - extraPos - 1);
                    DataInputStream dis = new DataInputStream(bais);
                    int count = dis.readByte() & 0xFF;
                    // A zero count leaves extraBytes unchanged instead of creating an empty array.
                    if (count > 0) {
                        extraBytes = new byte[count];
                        for (int i = 0; i < count; i++) {
                            extraBytes[i] = dis.readByte();
                        }
                    }
                    dis.close();
                    bais.close();
                }
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }
}
