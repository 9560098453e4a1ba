// Replacement of the shared treasury library's compare API: pairs source bills with target bills.
package kd.tmc.fbp.common.compare.api;

import java.util.List;

import kd.tmc.fbp.common.compare.result.CompareResult;

public interface CompareApi {

    List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity, String orgField);
}
