// Stand-in for the platform's TCC service contract: Try reserves, confirm applies, cancel releases.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class TCCAdapterService {

    public abstract void Try(Object txParam) throws Exception;

    public abstract DtxResponse confirm(Object txParam, Object lastReturn) throws Exception;

    public abstract void cancel(Object txParam) throws Exception;
}
