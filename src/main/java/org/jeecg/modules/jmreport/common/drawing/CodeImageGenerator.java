/*
 * Encodes text with ZXing as a Code 128 barcode or a UTF-8 QR code and returns PNG bytes. The PDF
 * and Excel entry points all call generate. generate enlarges the requested size by SCALE, encodes
 * the text into a bit matrix and passes it to toPng. Any encoding failure leaves the matrix null,
 * so the caller gets a blank white image of the scaled size instead of an error.
 */
package org.jeecg.modules.jmreport.common.drawing;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 条形码(Code 128)与二维码图片，返回 PNG 字节
 */
public class CodeImageGenerator {

    private final static Logger log = LoggerFactory.getLogger(CodeImageGenerator.class);

    /** 图片按显示尺寸的倍数绘制，调用方缩放到单元格大小后仍清晰 */
    private static final int SCALE = 4;
    private static final int DEFAULT_WIDTH = 60;
    private static final int DEFAULT_HEIGHT = 20;

    /**
     * 生成条形码或二维码
     *
     * @param text    内容；为空，或条形码无法编码(如中文)时返回同样大小的空白图片
     * @param display qrcode 为二维码(UTF-8)，其余为 Code 128 条形码
     * @param width   显示宽度，为空或不大于 0 时取 60
     * @param height  显示高度，为空或不大于 0 时取 20
     * @return PNG 字节，不会为 null
     */
    public static byte[] generate(String text, String display, Integer width, Integer height) {
        // Example: width null and height 30 give w = 60*4 = 240 and h = 30*4 = 120 pixels for the
        // encoder.
        int w = (width == null || width <= 0 ? DEFAULT_WIDTH : width) * SCALE;
        int h = (height == null || height <= 0 ? DEFAULT_HEIGHT : height) * SCALE;
        BitMatrix matrix = null;
        if (ValueUtils.isNotEmpty(text)) {
            try {
                if ("qrcode".equals(display)) {
                    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    // A quiet zone of one module, instead of ZXing's default of four, leaves more
                    // of the small image to the symbol.
                    hints.put(EncodeHintType.MARGIN, 1);
                    matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
                } else {
                    matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, w, h);
                }
            } catch (WriterException | IllegalArgumentException e) {
                log.warn("无法生成{}图片: {}", display, e.getMessage());
            }
        }
        return toPng(matrix, w, h);
    }

    /**
     * PDF 单元格中的条形码
     *
     * @param options 单元格的 displayConfig 配置；图片大小由调用方按单元格设置，这里不需要
     * @param height  单元格高度(pt)
     */
    public static byte[] createBarcode(String text, JSONObject options, int height) {
        // options is not read, and the null width falls back to 60 before scaling.
        return generate(text, "barcode", null, height);
    }

    /**
     * PDF 单元格中的二维码，宽高为 pt
     */
    public static byte[] createCodeImage(String text, String display, int width, int height) {
        return generate(text, display, width, height);
    }

    /**
     * Excel 单元格中的条形码或二维码，宽为像素，高为 pt
     */
    public static byte[] createImage(String text, String display, Integer width, Integer height) {
        return generate(text, display, width, height);
    }

    /**
     * 黑白 PNG；matrix 为空时为 width x height 的空白图片
     */
    private static byte[] toPng(BitMatrix matrix, int width, int height) {
        // The size comes from the matrix rather than the request, because ZXing returns a larger
        // matrix when the symbol needs more room than was asked for.
        int w = matrix == null ? width : matrix.getWidth();
        int h = matrix == null ? height : matrix.getHeight();
        // TYPE_BYTE_BINARY stores one bit per pixel, so each pixel is pure black or white and the
        // PNG stays small.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean black = matrix != null && matrix.get(x, y);
                image.setRGB(x, y, black ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
