// Stand-in for the platform's print service: keeps PDF content in the temporary file cache and returns its preview url.
package kd.bos.servicehelper.print;

import java.io.ByteArrayInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;

public class NotePrintService {

    /** The url of the PDF for a print preview; null when there is no content. */
    public String createPdfUrl(LocaleString name, byte[] pdf) {
        if (pdf == null || pdf.length == 0) {
            return null;
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name.getLocaleValue() + ".pdf", new ByteArrayInputStream(pdf), 7200);
    }
}
