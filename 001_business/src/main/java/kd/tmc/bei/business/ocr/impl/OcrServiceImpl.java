package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.ocr.OcrEngine;
import kd.tmc.bei.common.bean.OcrTransDetailBean;

/**
 * Sends a bank statement file to the OCR engine and reads its answer as an OcrTransDetailBean.
 */
public class OcrServiceImpl {
    private static final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    public OcrTransDetailBean getTransDetailBean(InputStream file, String seq) throws IOException {
        String answer = OcrEngine.recognize(ByteStreams.toByteArray(file));
        logger.info("ocr file " + seq + " answered");
        return JSON.parseObject(answer, OcrTransDetailBean.class);
    }
}
