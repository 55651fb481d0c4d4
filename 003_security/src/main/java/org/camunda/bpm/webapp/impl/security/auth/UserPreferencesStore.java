package org.camunda.bpm.webapp.impl.security.auth;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.IdentityInfoEntity;
import org.camunda.bpm.engine.impl.persistence.entity.IdentityInfoManager;

/**
 * Persists user preferences as identity-service user info entries. User info
 * entities live behind the {@code IdentityInfoManager}, which is only reachable
 * from a {@code CommandContext}, so the store is bound to a {@link ProcessEngine}.
 *
 * <p>Each entry key is namespaced with {@code fasti.prefs.}. The Base64-encoded
 * document is split into numbered chunks plus an entry holding the chunk count,
 * transparent to every caller.
 */
public class UserPreferencesStore {

  public static final String KEY_PREFIX = "fasti.prefs.";
  public static final String COUNT_KEY = KEY_PREFIX + "chunks";

  /** Maximum length of a single stored chunk value. */
  static final int CHUNK_SIZE = 255;

  protected final ProcessEngine processEngine;

  public UserPreferencesStore(ProcessEngine processEngine) {
    this.processEngine = processEngine;
  }

  public String load(final String userId) {
    return execute(commandContext -> {
      IdentityInfoManager manager = commandContext.getIdentityInfoManager();

      // the count entry tells how many chunks make up the document
      IdentityInfoEntity count = manager.findUserInfoByUserIdAndKey(userId, COUNT_KEY);
      // Any missing or inconsistent entry yields null, and the resource answers that with "{}".
      if (count == null) {
        return null;
      }
      int chunks;
      try {
        chunks = Integer.parseInt(count.getValue());
      } catch (NumberFormatException e) {
        return null;
      }

      StringBuilder encoded = new StringBuilder();
      // Chunks are keyed 0 to count - 1. A single missing chunk voids the whole document.
      for (int i = 0; i < chunks; i++) {
        IdentityInfoEntity chunk = manager.findUserInfoByUserIdAndKey(userId, KEY_PREFIX + i);
        if (chunk == null || chunk.getValue() == null) {
          return null;
        }
        encoded.append(chunk.getValue());
      }
      try {
        return new String(Base64.getDecoder().decode(encoded.toString()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        return null;
      }
    });
  }

  public void save(final String userId, String value) {
    // Base64 makes every chunk ASCII, so a split at CHUNK_SIZE never cuts a multi-byte UTF-8
    // character.
    String encoded = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    final List<String> chunks = new ArrayList<>();
    // Example: a 32768-byte document encodes to 43692 characters, which makes 172 chunks.
    for (int offset = 0; offset < encoded.length(); offset += CHUNK_SIZE) {
      chunks.add(encoded.substring(offset, Math.min(encoded.length(), offset + CHUNK_SIZE)));
    }

    // Chunks, count and cleanup run in one transaction and commit together.
    execute(commandContext -> {
      IdentityInfoManager manager = commandContext.getIdentityInfoManager();
      for (int i = 0; i < chunks.size(); i++) {
        manager.setUserInfo(userId, null, IdentityInfoEntity.TYPE_USERINFO, KEY_PREFIX + i, chunks.get(i), null, null);
      }
      manager.setUserInfo(userId, null, IdentityInfoEntity.TYPE_USERINFO, COUNT_KEY, Integer.toString(chunks.size()), null, null);
      // Cleanup must follow the writes because the set of keys to keep depends on the new count.
      // Without it, a shorter document would leave stale high-index chunks behind.
      deleteSurplusChunks(manager, userId, chunks.size());

      return null;
    });
  }

  /**
   * Removes chunks left behind by a previous save with more chunks than the
   * current one, along with any other {@code fasti.prefs.} key that is not a
   * current chunk index. Scans the user's userinfo keys.
   */
  protected void deleteSurplusChunks(IdentityInfoManager manager, String userId, int keep) {
    for (String key : manager.findUserInfoKeysByUserIdAndType(userId, IdentityInfoEntity.TYPE_USERINFO)) {
      if (!key.startsWith(KEY_PREFIX) || COUNT_KEY.equals(key)) {
        continue;
      }
      String index = key.substring(KEY_PREFIX.length());
      // Limiting the index to six digits keeps parseInt from overflowing. Non-numeric suffixes and
      // indices at or above keep are deleted.
      if (index.matches("\\d{1,6}") && Integer.parseInt(index) < keep) {
        continue;
      }
      manager.deleteUserInfoByUserIdAndKey(userId, key);
    }
  }

  protected <T> T execute(Function<CommandContext, T> operation) {
    // Assumes the engine configuration is a ProcessEngineConfigurationImpl. The operation runs as
    // a command with a required transaction.
    ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
    return config.getCommandExecutorTxRequired().execute(operation::apply);
  }

}
