/*
 * Each call builds a new ScanService; no instance is shared.
 */
package kd.tmc.bei.business.ocr.invoke;

import kd.bos.ocr.ScanService;

/**
 * 影像系统快速扫描服务
 */
public class ScanSystemFactory {

    public static ScanService getScanService() {
        return new ScanService();
    }
}
