package http

/**
 * The tenant's JSON answer. Only its arrival counts, so no field is read.
 */
class CheckSubdomainResponse
