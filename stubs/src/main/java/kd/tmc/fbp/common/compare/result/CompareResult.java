// Replacement of the shared treasury library's compare result: the source and target ids found to agree.
package kd.tmc.fbp.common.compare.result;

import java.util.LinkedHashSet;
import java.util.Set;

public class CompareResult {
    private final Set<Object> srcIdSet = new LinkedHashSet<>();
    private final Set<Object> tarIdSet = new LinkedHashSet<>();

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }
}
