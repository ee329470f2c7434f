-- FarmRush schema v1 (MySQL/MariaDB): match history, ledger movements, final results and per-player totals.
-- No foreign key points at players: results are written before the players row exists, and bots never get one.
CREATE TABLE IF NOT EXISTS match_history (
    match_id              VARCHAR(64) NOT NULL,
    arena_id              VARCHAR(32) NOT NULL,
    status                VARCHAR(16) NOT NULL,
    started_at            BIGINT      NOT NULL,
    finished_at           BIGINT      NULL,
    duration_ms           BIGINT      NULL,
    participant_count     INT         NOT NULL DEFAULT 0,
    last_flushed_sequence BIGINT      NOT NULL DEFAULT 0,
    stats_applied         TINYINT     NOT NULL DEFAULT 0,
    PRIMARY KEY (match_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS transactions (
    transaction_id   VARCHAR(64)  NOT NULL,
    match_id         VARCHAR(64)  NOT NULL,
    sequence         BIGINT       NOT NULL,
    player_uuid      CHAR(36)     NOT NULL,
    transaction_type VARCHAR(32)  NOT NULL,
    amount           BIGINT       NOT NULL,
    previous_balance BIGINT       NOT NULL,
    new_balance      BIGINT       NOT NULL,
    reason           VARCHAR(255) NOT NULL,
    created_at       BIGINT       NOT NULL,
    PRIMARY KEY (transaction_id),
    KEY idx_transactions_match (match_id, sequence),
    CONSTRAINT fk_transactions_match FOREIGN KEY (match_id) REFERENCES match_history (match_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The primary key is the duplicate key that the results upsert updates.
CREATE TABLE IF NOT EXISTS match_results (
    match_id            VARCHAR(64) NOT NULL,
    player_uuid         CHAR(36)    NOT NULL,
    final_score         BIGINT      NOT NULL,
    final_balance       BIGINT      NOT NULL,
    liquidation_value   BIGINT      NOT NULL,
    contracts_completed INT         NOT NULL,
    placement           INT         NULL,
    outcome             VARCHAR(16) NOT NULL,
    PRIMARY KEY (match_id, player_uuid),
    KEY idx_results_player (player_uuid),
    CONSTRAINT fk_results_match FOREIGN KEY (match_id) REFERENCES match_history (match_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS players (
    uuid           CHAR(36) NOT NULL,
    first_seen     BIGINT   NOT NULL,
    last_seen      BIGINT   NOT NULL,
    total_matches  BIGINT   NOT NULL DEFAULT 0,
    total_wins     BIGINT   NOT NULL DEFAULT 0,
    total_earnings BIGINT   NOT NULL DEFAULT 0,
    PRIMARY KEY (uuid),
    KEY idx_players_rank (total_wins, total_earnings)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
