// Stand-in for the ad SDK's request listener (android.support.v7.r): null on success, else a result list.
package android.support.v7;

import java.util.List;

public interface r {
    void a(List<Object> results);
}
