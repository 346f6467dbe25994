package sensei.middleware.domains;

import java.io.Serializable;

/**
 * The state of a subgroup member, as it travels to joiners.
 */
public interface State extends Serializable {
}
