-- FarmRush schema v1 (SQLite): match history, ledger movements, final results and per-player totals.
-- No foreign key points at players: results are written before the players row exists, and bots never get one.
CREATE TABLE IF NOT EXISTS match_history (
    match_id              TEXT    NOT NULL PRIMARY KEY,
    arena_id              TEXT    NOT NULL,
    status                TEXT    NOT NULL,
    started_at            INTEGER NOT NULL,
    finished_at           INTEGER,
    duration_ms           INTEGER,
    participant_count     INTEGER NOT NULL DEFAULT 0,
    last_flushed_sequence INTEGER NOT NULL DEFAULT 0,
    stats_applied         INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS transactions (
    transaction_id   TEXT    NOT NULL PRIMARY KEY,
    match_id         TEXT    NOT NULL REFERENCES match_history (match_id) ON DELETE CASCADE,
    sequence         INTEGER NOT NULL,
    player_uuid      TEXT    NOT NULL,
    transaction_type TEXT    NOT NULL,
    amount           INTEGER NOT NULL,
    previous_balance INTEGER NOT NULL,
    new_balance      INTEGER NOT NULL,
    reason           TEXT    NOT NULL,
    created_at       INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_transactions_match ON transactions (match_id, sequence);

-- The primary key is the ON CONFLICT (match_id, player_uuid) target of the results upsert.
CREATE TABLE IF NOT EXISTS match_results (
    match_id            TEXT    NOT NULL REFERENCES match_history (match_id) ON DELETE CASCADE,
    player_uuid         TEXT    NOT NULL,
    final_score         INTEGER NOT NULL,
    final_balance       INTEGER NOT NULL,
    liquidation_value   INTEGER NOT NULL,
    contracts_completed INTEGER NOT NULL,
    placement           INTEGER,
    outcome             TEXT    NOT NULL,
    PRIMARY KEY (match_id, player_uuid)
);
CREATE INDEX IF NOT EXISTS idx_results_player ON match_results (player_uuid);

CREATE TABLE IF NOT EXISTS players (
    uuid           TEXT    NOT NULL PRIMARY KEY,
    first_seen     INTEGER NOT NULL,
    last_seen      INTEGER NOT NULL,
    total_matches  INTEGER NOT NULL DEFAULT 0,
    total_wins     INTEGER NOT NULL DEFAULT 0,
    total_earnings INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_players_rank ON players (total_wins DESC, total_earnings DESC);
