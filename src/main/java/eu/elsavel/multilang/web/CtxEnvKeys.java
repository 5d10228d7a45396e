package eu.elsavel.multilang.web;

/**
 * Keys of the values that MultilangWebStart writes into each request's env.
 */
public enum CtxEnvKeys
{
	request_start_time,
	request_id
}
