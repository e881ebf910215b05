/*
 * Stand-in for the platform's Redis client: the commands this library calls, handed on to a
 * Jedis connection taken from a pool; close() gives the connection back.
 */
package kd.bos.redis;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class JedisClient implements AutoCloseable {

	private final Jedis jedis;

	JedisClient(Jedis jedis) {
		this.jedis = jedis;
	}

	public Set<String> keys(String pattern) {
		return jedis.keys(pattern);
	}

	public long pexpire(String key, long milliseconds) {
		return jedis.pexpire(key, milliseconds);
	}

	public long pttl(String key) {
		return jedis.pttl(key);
	}

	public long hincrBy(String key, String field, long value) {
		return jedis.hincrBy(key, field, value);
	}

	public long hsetnx(String key, String field, String value) {
		return jedis.hsetnx(key, field, value);
	}

	public String hget(String key, String field) {
		return jedis.hget(key, field);
	}

	public Map<String, String> hgetAll(String key) {
		return jedis.hgetAll(key);
	}

	public Object eval(String script, int keyCount, String... params) {
		return jedis.eval(script, keyCount, params);
	}

	public long setnx(String key, String value) {
		return jedis.setnx(key, value);
	}

	public long del(String key) {
		return jedis.del(key);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
