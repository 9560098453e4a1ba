// Stand-in for the platform's distributed-transaction phase response.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
