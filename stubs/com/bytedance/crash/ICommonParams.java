// Stand-in for the Npth crash SDK (com.bytedance.crash): the app's common params (ids, channel,
// versions) that go into the header of every crash; read each time a crash is assembled.
package com.bytedance.crash;

import java.util.Map;

public interface ICommonParams {
    Map<String, Object> getCommonParams();
}
