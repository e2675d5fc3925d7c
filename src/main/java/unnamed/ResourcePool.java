package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named pools of resources. A released resource is put in the pool of its name, where the next
 * acquire takes it.
 */
public final class ResourcePool {
    private static final Map pools = new HashMap();

    private ResourcePool() {
    }

    /**
     * Takes a resource from the named pool, waiting for one up to the timeout.
     *
     * @throws PoolException when none is pooled under that name in time
     */
    public static synchronized Object acquire(String name, int timeoutMs) throws PoolException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        List pool;
        while ((pool = (List) pools.get(name)) == null || pool.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new PoolException("Nenhum recurso disponível em '" + name + "'");
            }
            try {
                ResourcePool.class.wait(left);
            } catch (InterruptedException e) {
                throw new PoolException("Interrompido à espera de '" + name + "'");
            }
        }
        return pool.remove(0);
    }

    /**
     * Puts the resource back in the named pool.
     */
    public static synchronized void release(String name, Object resource) {
        List pool = (List) pools.get(name);
        if (pool == null) {
            pool = new ArrayList();
            pools.put(name, pool);
        }
        pool.add(resource);
        ResourcePool.class.notifyAll();
    }
}
