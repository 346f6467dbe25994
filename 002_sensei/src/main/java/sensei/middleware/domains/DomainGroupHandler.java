package sensei.middleware.domains;

import sensei.middleware.gms.GroupHandler;

/**
 * The handler a domain offers its application: a GroupHandler whose messages may name a subgroup.
 */
public interface DomainGroupHandler extends GroupHandler {
}
