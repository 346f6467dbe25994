package sensei.middleware.domains;

import java.io.Serializable;

/**
 * What the application tells every member about a dynamic subgroup it creates or removes. The
 * domain only carries it; applications extend it with their own description.
 */
public class DynamicSubgroupInfo implements Serializable {
}
